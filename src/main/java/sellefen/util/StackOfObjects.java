/*
 * Fixed-capacity Object buffer positioned by ParentStack, adding getArray and copyTo, which copy
 * the filled elements in order starting at iFirstPos.
 */
package sellefen.util;

public class StackOfObjects extends ParentStack{

	static final long serialVersionUID = 87168414624L;
	private final Object[] ar;

	public StackOfObjects(int iMaxSize){
		super(iMaxSize);
		ar = new Object[iMaxSize];
	}

	public void put(Object o){
		ar[iCurPos] = o; addNextPos();
	}

	public void set(Object o, int iIndex){
		ar[getIndexInArray(iIndex)] = o;
	}

	public Object get(int iIndex){
		return ar[getIndexInArray(iIndex)];
	}

	public Object pop(){
		Object oToReturn = ar[iFirstPos]; removeFirstPos();
		return oToReturn;
	}

	public Object[] getArray(){
		Object[] arToReturn = new Object[getFilledSize()];
		copyTo(arToReturn);
		return arToReturn;
	}

	public void copyTo(Object[] arToReturn){
		int iSize = Math.min(getFilledSize(), arToReturn.length);
		if(iSize>0){
			// If the slot after the last copied element lies at or beyond iFirstPos, one
			// contiguous copy is enough; otherwise the copy is split at the array end. For
			// example, with capacity 5, iFirstPos 3 and size 3, two slots come from the end and
			// one from index 0.
			int iEndIndexInArray = getIndexInArray(iSize);
			if(iEndIndexInArray>=iFirstPos){
				System.arraycopy(ar, iFirstPos, arToReturn, 0, iSize);
			}else{
				int i = ar.length - iFirstPos;
				System.arraycopy(ar, iFirstPos, arToReturn, 0, i);
				System.arraycopy(ar, 0, arToReturn, i, iEndIndexInArray);
			}
		}
	}

}
