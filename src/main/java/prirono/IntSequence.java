/*
 * Yields n values from i0 in steps of s, then -1 on every later call; for (2, 3, 5) it gives 2, 7,
 * 12, then -1.
 */
package prirono;

public class IntSequence implements Countable
{
	private final int step;
	int current;
	int remaining;

	@Override
	public int count() 
	{ 
		final int res;
		if(remaining==0)
			res = -1;
		else{
			--remaining;
			res = current;
			current += step;
		}
		return res;
	}
	
	IntSequence(int i0, int n, int s){
		step = s;
		current = i0;
		remaining = n;
	}
}
