/*
 * ActiveJDBC record type for rows of the workers table, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("workers")
public class WorkerDBModel extends Model {
}
