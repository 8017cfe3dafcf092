/*
 * Abstract AbstractWorker subclass implementing Tagged, adding one zero flags constant.
 */
package unnamed;

public abstract class BaseConstants extends AbstractWorker implements Tagged {

    public static final int BASE_FLAGS = 0;
}
