package prirono;

import prirono.util.TextAppender;
import prirono.util.Transformer2;

public final class HttpStatusHint implements Transformer2, KeyedValue, ResultSource
{
	private final int httpStatus;
	private final Object payload;
	private final int statusCode;

	public HttpStatusHint(int http, Object pay)
	{
		this.httpStatus = http;
		// A Socket payload is unwrapped to its getValue2 value and keeps its result code as status code,
		// unless that value is okOutcome, which maps to 40099.
		if (pay instanceof KeyedValue)
		{
			final KeyedValue sig = (KeyedValue)pay;
			this.payload = sig.getValue2();
			if (this.payload == (Object)TaskTypes.okOutcome)
				this.statusCode = 40099;
			else
				this.statusCode = sig.getResultCode();
		}
		else
		{
			this.payload = pay;
			this.statusCode = 40099;
		}
	}

	/**
	 * Each step moves to getValue and returns the first hint's status, or 0 when the chain ends
	 * before any hint, so 0 also means none.
	 */
	public static int findStatus(Object arg)
	{
		Object cur = arg;
		while (cur instanceof ResultSource)
		{
			if (cur instanceof HttpStatusHint)
				return ((HttpStatusHint)cur).httpStatus;
			cur = ((ResultSource)cur).getValue();
		}
		return 0;
	}

	public static KeyedValue wrap(int http, Object payload)
	{
		// A payload that already carries a status keeps it: it is returned as is when it is a
		// KeyedValue and otherwise wrapped in a SignalEvent with 40099, so no new hint overrides
		// the old one.
		if (payload instanceof Outcome)
			return wrapResult(http, (Outcome)payload);
		if (findStatus(payload) == 0)
			return new HttpStatusHint(http, payload);
		if (payload instanceof KeyedValue)
			return (KeyedValue)payload;
		return new SignalEvent(40099, payload);
	}

	public static Outcome wrapResult(int http, Outcome res)
	{
		final Object val = res.getInner();
		// An outcome whose inner value already has a status is returned unchanged.
		return findStatus(val) != 0 ? res : res.wrap(new HttpStatusHint(http, val));
	}

	@Override
	public String toString()
	{
		return String.valueOf(this.payload);
	}

	@Override
	public void appendDescription(TextAppender str)
	{
		str.appendOrNull("(suggest HTTP status ").appendInt(this.httpStatus).appendOrNull(")");
	}

	@Override
	public Object getValue2()
	{
		// Returning itself lets a hint passed to another hint's constructor stay the payload.
		return this;
	}

	@Override
	public TextAppender transform(TextAppender str)
	{
		return str.appendObject(this.payload);
	}

	@Override
	public int getResultCode()
	{
		return this.statusCode;
	}

	@Override
	public Object getValue()
	{
		return this.payload;
	}
}
