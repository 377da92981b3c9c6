package exception;

/**
 * Thrown when a task runs an operation whose query builder was not prepared.
 */
public class BuilderNotPreparedException extends Exception {

    public BuilderNotPreparedException() {
        super("The builder for this operation was not prepared");
    }
}
