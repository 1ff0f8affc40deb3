package prirono;

/**
 * A finished state: a status code and the message that explains it. The code is read the way
 * ResultBase reads its own state.
 */
final class ErrorResult implements StateReader {

	private final int code;
	private final String message;

	ErrorResult(final int code, final String message) {
		this.code = code;
		this.message = message;
	}

	public boolean hasEnded() {
		return StatusCodes.isShutdownCode(this.code);
	}

	public int getStateCode() {
		return this.code;
	}

	public boolean isInProgress() {
		return StatusCodes.isRunningCode(this.code);
	}

	public boolean isConnected() {
		return this.code == 40001;
	}

	public String getLabel() {
		return this.message;
	}

	public Object getValue() {
		return this.message;
	}
}
