/*
 * ActiveJDBC record type for rows of the reports_info table, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("reports_info")
public class ReportInfoDBModel extends Model {
}
