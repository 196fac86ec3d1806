import com.norterex.bytecode.JavapHelper;
import com.norterex.bytecode.VarNameExtractor;
import com.norterex.extensions.ExtensionManifestGenerator;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The library calls on one method of the project's own classes. Run it from the project root,
 * after the build, with stubs/ first on PATH.
 */
public class JavapExample
{
	public static void main(String[] args) throws Exception
	{
		Method m = ExtensionManifestGenerator.class.getMethod("copyFile", File.class, File.class);
		JavapHelper helper = new JavapHelper(new File("build/classes"));
		System.out.print(helper.getMethodInfo(m));
		for (JavapHelper.JavapLocalVar v : helper.getLocalVars(m))
		{
			System.out.println("slot " + v.slot + ": " + v.name + " " + v.sig);
		}
		System.out.println(new VarNameExtractor().getParamNames(m));
	}
}//end JavapExample
