package prirono;

import prirono.util.ByteSink;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * Validates the value of an option.
 */
public interface ValueValidator {


		/**
		 * Validates the specified value.
		 *
		 * @param out       the value to validate
		 * @param parsing   the parsing flag
		 * @param errors    the error buffer
		 * 
		 * @return true if <code>out</code> is a valid value
		 * 
		 * @throws LocatedException if the validation failed
		 * */
		boolean validate(ByteSink out, boolean parsing, RingBuffer errors) throws LocatedException;
		
}
