/*
 * ActiveJDBC record type for rows of the events table, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("events")
public class EventDBModel extends Model {
}
