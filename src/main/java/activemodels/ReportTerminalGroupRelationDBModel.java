/*
 * ActiveJDBC record type for rows of reports_terminalgroup_relation, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("reports_terminalgroup_relation")
public class ReportTerminalGroupRelationDBModel extends Model {
}
