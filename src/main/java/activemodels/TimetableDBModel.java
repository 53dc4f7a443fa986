/*
 * ActiveJDBC record type for rows of the timetable_v2 table, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("timetable_v2")
public class TimetableDBModel extends Model {
}
