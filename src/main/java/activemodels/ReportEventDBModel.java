/*
 * ActiveJDBC record type for rows of the reports_events table, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("reports_events")
public class ReportEventDBModel extends Model {
}
