/*
 * Fixed-capacity double buffer over a preallocated array, positioned by the inherited ParentStack:
 * put writes at iCurPos then calls addNextPos, pop reads at iFirstPos then calls removeFirstPos,
 * and get/set translate indexes through getIndexInArray.
 */
package sellefen.util;

public class StackOfDoubles extends ParentStack{

	static final long serialVersionUID = 98463421;
	private final double[] ar;

	public StackOfDoubles(int iMaxSize){
		super(iMaxSize);
		ar = new double[iMaxSize];
	}

	public void put(double d){
		ar[iCurPos] = d; addNextPos();
	}

	public double get(int iIndex){
		return ar[getIndexInArray(iIndex)];
	}

	public void set(double dValue, int iIndex){
		ar[getIndexInArray(iIndex)] = dValue;
	}

	public double pop(){
		double d = ar[iFirstPos]; removeFirstPos();
		return d;
	}

}
