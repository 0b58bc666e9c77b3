package oracle.ide.file;

import java.io.IOException;

/**
 * Exception thrown when something happens that may compromise the validity of a FileTable.
 */
public class InvalidFileTableException extends IOException {
    /**
     * Checked IOException, so I/O code paths can report a FileTable that can no longer be trusted.
     */
    InvalidFileTableException() {
        super();
    }

    InvalidFileTableException(String message) {
        super(message);
    }

    /**
     * The message names the table, and the triggering failure is kept as the cause.
     */
    InvalidFileTableException(FileTable fileTable, Throwable cause) {
        super("Invalid file table " + fileTable, cause);
    }

    InvalidFileTableException(String message, Throwable cause) {
        super(message, cause);
    }
}
