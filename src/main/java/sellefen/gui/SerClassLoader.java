/*
 * Class loader that defines one named class from its compiled .class file, read via Compiler, and
 * hands every other name to Class.forName.
 */
package sellefen.gui;

import sellefen.util.Compiler;

class SerClassLoader extends ClassLoader {
	private final String sClassName;

	final DesignerGuiFrame frame;

	SerClassLoader(DesignerGuiFrame p_frame, String p_sClassName) {
		super();
		frame = p_frame;
		sClassName = p_sClassName;
	}

	@Override
		protected Class loadClass(String sClass, boolean bResolve) {
			Class cl = null;
			try {
				if (sClass.equals(sClassName)) {
					String sFile = Compiler.getPath(sClassName) + ".class";
					byte[] data = Compiler.readFile(sFile);
					cl = defineClass(sClass, data, 0, data.length);
					resolveClass(cl);
				} else
					cl = Class.forName(sClass);
			} catch (Exception ex) {
				// Read and define errors are wrapped unchecked, since this loadClass declares no
				// checked exceptions.
				throw new RuntimeException("Cannot load class " + sClass, ex);
			}
			return cl;
		}
}
