/*
 * ActiveJDBC record type for rows of the delegatii table, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("delegatii")
public class DelegatieDBModel extends Model {
}
