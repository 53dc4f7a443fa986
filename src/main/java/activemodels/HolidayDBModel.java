package activemodels;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("holidays")
public class HolidayDBModel extends Model {

    /** The column names are reserved words, so they come backticked for queries. */
    public static String GET_COLUMN_FROM() {
        return "`from`";
    }

    public static String GET_COLUMN_TO() {
        return "`to`";
    }
}
