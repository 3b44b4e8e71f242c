/*
 * Produces pseudo-random ints, longs, strings and byte arrays from one static byte key shared by
 * all threads. The first call waits while periodic tasks on ThreadsPool fill the key one byte per
 * tick from clock and Math.random values. A one-shot background task then builds a larger key and
 * swaps it in. Each getRandom call reads the key at the shared position iPos, adds to the running
 * sum lCounterKey and reduces it modulo the requested length.
 */
package sellefen.util;

public final class Randomizer {

	private Randomizer(){
	}

	static byte[] arKey = null;
	
	private static int iCounter = 0;
	private static int iPos = 0;
	private static long lCounterKey = 0;
	public static boolean bIsRandomized = false;
	
	/**
	 * Returns int between 0 and iLength-1.
	 */
	public static int getRandom(int iLength) {
		// Uses the current ThreadsPool time as the mixing key, so calls in the same millisecond
		// differ only through the key table and counter.
		return getRandom(iLength, ThreadsPool.currentTimeMillis());
	}

	/**
	 * Returns long between 0 and lLength-1.
	 */
	public static long getRandom(long lLength) {
		// Above the int range, the high 32 bits come from getRandom(lLength>>32) and the low bits
		// from getRandom(Integer.MAX_VALUE). For example, lLength = 2^33 gives a high part of 0 or
		// 1.
		return lLength>Integer.MAX_VALUE
				? ((long)getRandom((int)(lLength>>32))<<32) | getRandom(Integer.MAX_VALUE)
				: getRandom((int)lLength);
	}

	public static String getRandomString(int iLength){
		char[] ar = new char[iLength];
		for (int i=0; i<ar.length; i++){
			// Each character is drawn independently from the fixed alphabet literal, indexed by
			// getRandom over its length.
			ar[i] = "abcdefghijklmnoprstuvwxyz0123456789".charAt(getRandom("abcdefghijklmnoprstuvwxyz0123456789".length()));
		}
		return new String(ar);
	}
	
	/**
	 * @param lKey mixed into the key during warm-up and into the result
	 */
	public static int getRandom(final int iLength, final long lKey) {
		if (!bIsRandomized) {
			synchronized (Randomizer.class) {
				if (Randomizer.arKey==null) {
					// The key length is 1000 plus the signed low byte of lKey, so it lies between
					// 872 and 1127.
					Randomizer.arKey = new byte[1000 + (byte)lKey];
					
					// Registers arKey.length/10 periodic fillers with a period of
					// arKey.length/100; for a 1000-byte key that is 100 tasks with period 10.
					for (int i=0; i<Randomizer.arKey.length / 10; i++){
						ThreadsPool.addPeriodicRunnable(new Runnable(){
							public void run(){
								synchronized(Randomizer.arKey){
									// Once the shared counter passes the end of the key, each
									// filler deregisters and sets bIsRandomized, which ends the
									// wait loop below.
									if (Randomizer.iCounter >= Randomizer.arKey.length) {
										ThreadsPool.removePeriodicRunnable(this);
										Randomizer.bIsRandomized = true;
										return;
									}

									// The last byte serves as a running accumulator, mixing the
									// time elapsed since lKey with Math.random; each tick copies
									// it into the next unfilled slot.
									Randomizer.arKey[Randomizer.arKey.length-1] =
											(byte)(Randomizer.arKey[Randomizer.arKey.length-1] + 
											(byte)(System.currentTimeMillis() - lKey) + Math.random() * 127);
									Randomizer.arKey[Randomizer.iCounter++] = Randomizer.arKey[Randomizer.arKey.length-1];
								}
							}
						}, Randomizer.arKey.length/100);
					}
					
					while(!Randomizer.bIsRandomized){
						try{
							Thread.sleep(10L);
						}catch(Exception e){}
					}
					
					//grow the key in the background
					ThreadsPool.runOnes(new Runnable(){
						public void run(){
							VectorOfBytes vec = new VectorOfBytes();
							// For a 1000-byte key the target is 1000 + 1000 * (100 + 0..99), which
							// is between 101000 and 200000 bytes.
							final int iNewSize = Randomizer.arKey.length + Randomizer.arKey.length * (Randomizer.arKey.length / 10 + Randomizer.getRandom(Randomizer.arKey.length/10));
							for (int i=0; i<Randomizer.arKey.length / 10; i++){
								ThreadsPool.addPeriodicRunnable(new Runnable(){
									public void run(){
										synchronized(vec){
											if (vec.size() > iNewSize) {
												ThreadsPool.removePeriodicRunnable(this);
												return;
											}
		
											int iCurLength = Randomizer.getRandom(Randomizer.arKey.length);
											for(int j=0; j<iCurLength; j++){
												vec.add((byte)(-Byte.MIN_VALUE + Randomizer.getRandom(255)));
											}
										}
									}
								}, Randomizer.arKey.length/100);
							}
							
							while(vec.size()<iNewSize){
								try{
									Thread.sleep(50L);
								}catch(Exception e){}
							}
							// The new array replaces arKey in one assignment, so readers see
							// either the old key or the complete new one.
							Randomizer.arKey = vec.getArray();
						}
					});
				}
			}
		}

		// Lengths below 2 return 0 without reading the key or advancing iPos.
		if (iLength<2){
			return 0;
		}

		int iToReturn;
		// Takes a local snapshot because the background task may replace arKey between reads. The
		// position wraps to 0 when it reaches the end of the snapshot.
		byte[] arCurKey = Randomizer.arKey;
		int iCurPos = iPos;
		if(iCurPos>=arCurKey.length){
			iCurPos = iPos = 0;
		}
		// The key byte is signed, so the sum can go down. For iLength = 256 and a byte of 51, it
		// grows by 51.
		lCounterKey += (int)(((iLength-1) / 255f * arCurKey[iCurPos]));
		iToReturn = Math.abs((int)lKey + (int)(lCounterKey % iLength));
		iToReturn = iToReturn % iLength;
		iPos++;
		return iToReturn;
	}
	
  public static byte[] getRandomByteArray(final int iSize){
  	byte[] ar = new byte[iSize];
  	for (int i=0; i<ar.length; i++){
  		// Adds 128 to a value in 0..255 and narrows it to a byte.
  		ar[i] = (byte)(-Byte.MIN_VALUE + getRandom(256));
  	}
  	return ar;
  }

}
