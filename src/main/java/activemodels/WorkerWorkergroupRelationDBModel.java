/*
 * ActiveJDBC record type for rows of the worker_wg_relation table, columns read from the schema.
 */
package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("worker_wg_relation")
public class WorkerWorkergroupRelationDBModel extends Model {
}
