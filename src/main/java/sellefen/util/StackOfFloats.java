/*
 * Fixed-capacity float buffer over a preallocated array: put writes at iCurPos and advances, pop
 * takes the element at iFirstPos, and get/set use getIndexInArray.
 */
package sellefen.util;

public class StackOfFloats extends ParentStack{

	static final long serialVersionUID = 13558466;
	private final float[] ar;

	public StackOfFloats(int iMaxSize){
		super(iMaxSize);
		ar = new float[iMaxSize];
	}

	public void put(float f){
		ar[iCurPos] = f; addNextPos();
	}

	public float get(int iIndex){
		return ar[getIndexInArray(iIndex)];
	}

	public void set(float fValue, int iIndex){
		ar[getIndexInArray(iIndex)] = fValue;
	}

	public float pop(){
		float f = ar[iFirstPos]; removeFirstPos();
		return f;
	}

	public void copyInto(StackOfFloats s){
		// Copies raw array slots from index 0 rather than from iFirstPos, up to the smaller of the
		// two capacities, and marks the target as filled to that size.
		s.setFilledSize(Math.min(ar.length, s.ar.length));
		System.arraycopy(ar, 0, s.ar, 0, s.getFilledSize());
	}

}
