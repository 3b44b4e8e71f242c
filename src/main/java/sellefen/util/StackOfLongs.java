/*
 * Fixed-capacity long buffer over a preallocated array: put writes at iCurPos and advances, pop
 * takes iFirstPos, and get/set use getIndexInArray.
 */
package sellefen.util;

public class StackOfLongs extends ParentStack{

	static final long serialVersionUID = 68463299;
	private final long[] ar;

	public StackOfLongs(int iMaxSize){
		super(iMaxSize);
		ar = new long[iMaxSize];
	}

	public void put(long l){
		ar[iCurPos] = l; addNextPos();
	}

	public long get(int iIndex){
		return ar[getIndexInArray(iIndex)];
	}

	public void set(long lValue, int iIndex){
		ar[getIndexInArray(iIndex)] = lValue;
	}

	public long pop(){
		long l = ar[iFirstPos]; removeFirstPos();
		return l;
	}

	public void copyInto(StackOfLongs s){
		// Copies raw slots from index 0, up to the smaller capacity, and sets the target's filled
		// size to match.
		s.setFilledSize(Math.min(ar.length, s.ar.length));
		System.arraycopy(ar, 0, s.ar, 0, s.getFilledSize());
	}

}
