/*
 * ActiveJDBC record type for rows of the freepass table, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("freepass")
public class FreepassDBModel extends Model {
}
