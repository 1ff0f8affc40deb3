package prirono.util;

import java.util.Random;

import prirono.Preconditions;
import prirono.collections.util.BaseCollection;
import prirono.collections.util.Comparison;
import prirono.collections.util.CollectionCursor;

/**
 * A (selected) collection of static "array algorithms": useful functions
 * (static methods) operating on arrays of objects, primitive data etc.
 *
 */
public final class ArrayUtils {

	/**
	 * A pre-allocated, zero-length Object array.
	 */
	public static final Object[] EMPTY_OBJECTS = new Object[0];
	/**
	 * A pre-allocated, zero-length byte array.
	 */
	public static final byte[] EMPTY_BYTES = new byte[0];
	/**
	 * A pre-allocated, zero-length long array.
	 */
	public static final long[] EMPTY_LONGS = new long[0];


	/**
	 * Applies an XOR mask to all bytes of the array.
	 *
	 * @param data A byte array.
	 * @param mask An int integer value.
	 * @return A byte array.
	 */
	public static byte[] xorBytes(byte[] data, int mask) {
		for (int i = 0, len = data.length; i < len; i++) {
			// Only the low eight bits of mask matter after the cast back to byte; e.g. mask 0x171
			// acts as 0x71.
			data[i] = (byte) (data[i] ^ mask);
		}
		return data;
	}


	/**
	 * Sorts order or a range of values using a comparison.
	 *
	 * @param a      A range comparison object.
	 * @param offset An int integer value.
	 * @param length An int integer value.
	 */
	public static void sortRange(RangeComparer a, int offset, int length) {
		// length is a count; 0 or 1 gives last <= first and leaves the range unchanged.
		quickSortIndices(a, offset, offset + length - 1);
	}

	/**
	 * Sorts the sub-range of an array allowing the swapping by calling the RangeComparison listener function.
	 *
	 * @param a     A range comparer.
	 * @param first The first position in the range to sort.
	 * @param last  The last position in the array.
	 */
	private static void quickSortIndices(RangeComparer a, int first, int last) {
		// Two to four elements are sorted by fixed compare-and-swap sequences.
		switch (last - first) {
		case 1:
			conditionalSwap(a, first, last);
			return;
		case 2:
			conditionalSwap(a, first, a.compareRange(first + 1, last) > 0 ? last : first + 1);
			conditionalSwap(a, first + 1, last);
			return;
		case 3:
			conditionalSwap(a, first, first + 1);
			conditionalSwap(a, last - 1, last);
			conditionalSwap(a, first, last - 1);
			conditionalSwap(a, first + 1, last);
			conditionalSwap(a, first + 1, last - 1);
			return;
		default:
			if (last <= first) {
				return;
			}
		}

		// Move the median element to the first position as pivot.
		a.swapEntries(first, first + last >>> 1);

		// Invariant: [first, low) equals the pivot, [low, middle) is smaller, [middle, high] is
		// unscanned and (high, last] is larger.
		int middle, low, high;
		low = middle = first + 1;
		high = last;

		outerLoop:
		for(;;) { // Elements equal to the pivot are collected at the low end.
			// compareRange(first, x) compares the pivot to x: positive means x is smaller,
			// negative means larger.
			int cmp = a.compareRange(first, middle);
			if (cmp < 0) {
				for(;;){
					if (middle == high) {
						--high;
						break;
					}

					int result = a.compareRange(first, high);
					if (result < 0) {
						--high;
						continue;
					}
					// An equal element at high goes to low; the smaller element displaced from low
					// then moves to middle.
					if (result == 0) {
						if (low != middle) {
							a.swapEntries(low, high);
						}
						++low;
					}
					a.swapEntries(middle, high);
					++middle;
					--high;

					if (middle > high) {
						break;
					}

					continue outerLoop;
				}
			} else {
				if (cmp != 0) {
					++middle;
				} else {
					if (low != middle) {
						a.swapEntries(low, middle);
					}
					++low;
					++middle;
				}
				if (middle <= high) {
					continue;
				}
			}
			break;
		}

		// Move the elements equal to the pivot into the middle - no need to compare.
		for (int i = 0; first + i < low && high - i >= low; i++) {
			// Swaps min(equal count, smaller count) pairs; e.g. first 0, low 2, high 5 swaps 0
			// with 5 and 1 with 4, leaving smaller values in 0..3.
			a.swapEntries(first + i, high - i);
		}

		// Sort low and high ranges.
		quickSortIndices(a, first, high - (low - first));
		// middle is high + 1 here, and the equal block just before it is already in place, so both
		// calls skip it.
		quickSortIndices(a, middle, last);
	}

	private static void conditionalSwap(RangeComparer a, int b1, int b2) {
		if (a.compareRange(b1, b2) > 0) {
			a.swapEntries(b1, b2);
		}
	}

	/**
	 * Sorts a range of values using a comparison.
	 *
	 * @param comp  A comparison for objects.
	 * @param arr   An array of Objects.
	 * @param first The first position in the range to sort.
	 * @param last  The last position (inclusive) in the range to sort.
	 */
	public static void sort(Comparison comp, Object[] arr, int first, int last) {
		int low, high;
		// The pivot value is kept, not its index, so swaps that move its slot do not change it;
		// >>> keeps the midpoint correct if first + last overflows.
		Object pivot = arr[first + last >>> 1];
		high = last;
		low = first;

		for(;;) {
			// Both scans stop on elements equal to the pivot, which splits runs of equal keys
			// between the two sides.
			while (comp.compare(arr[low], pivot) < 0) {
				low++;
			}

			while (comp.compare(arr[high], pivot) > 0) {
				high--;
			}

			if (low <= high) {
				Object temp = arr[low];
				arr[low] = arr[high];
				arr[high] = temp;
				low++;
				high--;
			}
			if (low > high) {
				break;
			}
		}
		if (first < high) {
			sort(comp, arr, first, high);
		}
		if (low < last) {
			sort(comp, arr, low, last);
		}
	}

	/**
	 * Compares two object arrays element by element using equals.
	 * Returns true if both arrays are null.
	 *
	 * @param arr1 the first array
	 * @param arr2 the second array
	 */
	public static boolean equalsArrays(Object[] arr1, Object[] arr2) {
		if (arr1 == null) {
			return arr2 == null;
		} else if (arr2 == null) {
			return false;
		}

		if (arr1.length != arr2.length) {
			return false;
		}

		Object element1;
		Object element2;
		int len = arr1.length;

		for (int i = 0; i < len; i++) {
			element1 = arr1[i];
			element2 = arr2[i];

			if (element1 == null) {
				if (element2 == null) {
					continue;
				}
				return false;
			} else if (element2 == null) {
				return false;
			}

			if (!element1.equals(element2)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Converts an array of Numbers to a long[] array.
	 *
	 * @return long[] The converted values, or null for a null array.
	 */
	public static long[] toLongArray(Object[] arr) {
		if (arr != null) {
			long[] res = new long[arr.length];
			for (int i = 0; i < arr.length; i++) {
				res[i] = ((Number) arr[i]).longValue();
			}

			return res;
		} else {
			return null;
		}
	}

	/**
	 * Compares two byte arrays element by element.
	 * Returns true if both arrays are null.
	 *
	 * @param arr1 the first array
	 * @param arr2 the second array
	 */
	public static boolean equalsBytes(byte[] arr1, byte[] arr2) {
		if (arr1 == null) {
			return arr2 == null;
		} else if (arr2 == null) {
			return false;
		}

		if (arr1.length != arr2.length) {
			return false;
		}

		int len = arr1.length;

		for (int i = 0; i < len; i++) {
			if (arr1[i] != arr2[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Gives the hash code of a given array.
	 *
	 * @param arr the array of which hash code is calculated.
	 * @return int Hash code on the array.
	 */
	public static int arrayHash(Object[] arr) {
		// The length is the seed; each element's hash, or a constant for null, is added and the
		// sum rotated left one bit, so order counts; e.g. 0x80000001 rotates to 0x00000003.
		int hc = -1413209297 + arr.length;

		for (int i = 0; i < arr.length; i++) {
			int h = hc + (arr[i] != null ? arr[i].hashCode() : 1265435);
			hc = h << 1 | h >>> 31;
		}

		return hc;
	}

	private static void quickSort(long[] arr, int first, int last, RangeListener listener) {
		int low, high;
		long pivot = arr[first + last >>> 1];
		high = last;
		low = first;

		for(;;) {
			while (arr[low] < pivot) {
				low++;
			}

			while (arr[high] > pivot) {
				high--;
			}

			if (low <= high) {
				long temp = arr[low];
				arr[low] = arr[high];
				arr[high] = temp;
				if(null!=listener) {
					// Every swap is reported, including low == high, so a parallel store can be
					// permuted the same way.
					listener.swapEntries(low, high);
				}
				low++;
				high--;
			}
			if (low > high) {
				break;
			}
		}
		if (first < high) {
			quickSort(arr, first, high, listener);
		}
		if (low < last) {
			quickSort(arr, low, last, listener);
		}
	}

	public static String[] toStringArray(BaseCollection collection) {
		String[] arr=new String[collection.size()];
		CollectionCursor cursor=collection.iterator();
		for(int a=0;cursor.hasNext();a++) {
			arr[a]=String.valueOf(cursor.next());
		}
		return arr;
	}
	/**
	 * Converts an array of Numbers to an int[] array.
	 *
	 * @return int[] The converted values, or null for a null array.
	 */
	public static int[] toIntArray(Object[] arr) {
		if (arr != null) {
			int[] res = new int[arr.length];
			for (int i = 0; i < arr.length; i++) {
				// Wider values are truncated; e.g. Long 4294967297 gives 1.
				res[i] = ((Number) arr[i]).intValue();
			}
			return res;
		} else {
			return null;
		}
	}



	/**
	 * r is an element count, sorting [p, p + r - 1]; fewer than two elements are left as they are.
	 */
	public static void sort(long[] a, int p, int r) {
		if (r >= 2) {
			quickSort(a, p, p + r - 1,null);
		}
	}

	public static void sort(Object[] a, int p, int r, Comparison c) {
		if (a.length > 1) {
			PriorityHeap h = new PriorityHeap(c, r);
			for (int i = p; i < p + r; i++) {
				h.insert(a[i]);
			}

			for (int i = p; i < p + r; i++) {
				a[i] = h.poll();
			}
		}
	}

	/**
	 * Compares two byte arrays up to a given limit. Arrays of different lengths
	 * are only compared if both hold at least limit bytes.
	 *
	 * @param arr1
	 * @param arr2
	 * @param limit
	 * @return
	 */
	public static boolean equalsPrefix(byte[] arr1, byte[] arr2, int limit) {
		if (arr1 == null) {
			return arr2 == null;
		} else if (arr2 == null) {
			return false;
		}

		// e.g. lengths 5 and 8 are compared with limit 4 but are unequal with limit 6.
		if (arr1.length != arr2.length && (arr1.length < limit || arr2.length < limit)) {
			return false;
		}

		for (int i = 0; i < limit && i < arr1.length; i++) {
			if (arr1[i] != arr2[i]) {
				return false;
			}
		}

		return true;
	}

	public static void shuffle(Object[] arr, int first, int last, Random r) {
		if (last != 0) {
			if (last < 0 || last > arr.length) {
				Preconditions.checkArgumentMessage(false,
						"{%]3LV" + last + "{%]akx" + arr.length);
			}
			if (first < 0 || first >= arr.length) {
				Preconditions.checkArgumentMessage(false,
						"{%]5+i" + first + "{%]akx" + arr.length);
			}

			int i, j;
			Object temp;
			for (i = first; i < first + last - 1; i++) {
				// last acts as a count from first, and indices wrap once past the end; e.g. length
				// 10, first 8, last 4 shuffles positions 8, 9, 0 and 1.
				j = i + r.nextInt(first + last - i);

				int k = i >= arr.length ? i - arr.length : i;
				j = j >= arr.length ? j - arr.length : j;

				temp = arr[k];
				arr[k] = arr[j];
				arr[j] = temp;
			}
		}
	}

	/**
	 * Sorts the array using the default comparison.
	 *
	 * @param arr the array to be sorted.
	 */
	public static void sort(Object[] arr) {
		sort(arr, 0, arr.length, BinaryUtil.DEFAULT_COMPARISON);
	}

	/**
	 * Sorts an array using a comparison.
	 *
	 * @param c      A comparison for objects.
	 * @param arr    An array of Objects.
	 */
	public static void sort(Comparison c, Object[] arr) {
		// This overload quicksorts with an inclusive end, while the array-first overloads take a
		// count and sort through PriorityHeap.
		if (arr.length > 1) {
			sort(c, arr, 0, arr.length - 1);
		}
	}

	/**
	 * Sorts a range of an array using the default comparison.
	 *
	 * @param arr the array to be sorted.
	 * @param p the first position of the range
	 * @param r the number of elements in the range
	 */
	public static void sort(Object[] arr, int p, int r) {
		sort(arr, p, r, BinaryUtil.DEFAULT_COMPARISON);
	}

	public static boolean equalsRange(byte[] arr1, int offset1, byte[] arr2, int offset2,
			int length) {
		// Zero length counts as equal even if an array is null; otherwise null matches only null.
		if (length == 0) {
			return true;
		} else if (arr1 == null) {
			return arr2 == null;
		} else if (arr2 == null) {
			return false;
		}

		for (int i = 0; i < length; i++) {
			if (arr1[offset1++] != arr2[offset2++]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sorts an array using a comparison.
	 *
	 * @param arr An array of Objects to be sorted.
	 * @param a   A comparison for objects.
	 */
	public static void sort(Object[] arr, Comparison a) {
		sort(arr, 0, arr.length, a);
	}
}
