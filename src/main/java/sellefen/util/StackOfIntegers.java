/*
 * Fixed-capacity int buffer whose positions come from ParentStack: put writes at iCurPos, pop
 * reads at iFirstPos, and get/set go through getIndexInArray.
 */
package sellefen.util;

public class StackOfIntegers extends ParentStack{

	static final long serialVersionUID = 814643321;
	private final int[] ar;

	public StackOfIntegers(int iMaxSize){
		super(iMaxSize);
		ar = new int[iMaxSize];
	}

	/**
	 * Uses the given array directly as storage, so its length becomes the capacity.
	 */
	public StackOfIntegers(int[] ar){
		super(ar.length);
		this.ar = ar;
	}

	public void put(int i){
		ar[iCurPos] = i; addNextPos();
	}

	public int get(int iIndex){
		return ar[getIndexInArray(iIndex)];
	}

	public void set(int iValue, int iIndex){
		ar[getIndexInArray(iIndex)] = iValue;
	}
	
	public int pop(){
		int i = ar[iFirstPos]; removeFirstPos();
		return i;
	}

	public int[] getArray(){
		//copy elements in order, starting at iFirstPos and wrapping around
		int[] arToReturn = new int[getFilledSize()];
		// With capacity 5, iFirstPos 3 and 4 filled, this copies ar[3] and ar[4] first, then ar[0]
		// and ar[1].
		int iFirstCopy = Math.min(ar.length-iFirstPos, arToReturn.length);
		System.arraycopy(ar, iFirstPos, arToReturn, 0, iFirstCopy);
		int iRest = arToReturn.length - iFirstCopy;
		if(iRest>0) System.arraycopy(ar, 0, arToReturn, iFirstCopy, iRest);
		return arToReturn;
	}

}
