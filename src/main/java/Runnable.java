/**
 * Empty interface in the default package; implementing it requires no methods.
 */
public interface Runnable {

}
