package activemodels;

import org.javalite.activejdbc.Model;

/** Table reports_rounded_values, its default name. */
public class ReportsRoundedValues extends Model {
}
