/*
 * ActiveJDBC record type for rows of the workers_group table, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("workers_group")
public class WorkerGroupDBModel extends Model {
}
