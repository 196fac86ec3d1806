/*
 * Checks that JavapHelper, given a folder of compiled classes, cuts one method's section out of
 * the class listing and reads that method's local variable table. The first test reads
 * build/classes and the second reads build/test-classes, so both must be built before the tests
 * run.
 */
package com.norterex.bytecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norterex.bytecode.JavapHelper.JavapLocalVar;
import com.norterex.extensions.ExtensionManifestGenerator;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

public class JavapHelperTest
{
	@Test public void cutsOutOneMethodAndItsLocalVariables() throws Exception
	{
		Method m = ExtensionManifestGenerator.class.getMethod("copyFile", File.class, File.class);
		JavapHelper helper = new JavapHelper(new File("build/classes"));

		String[] lines = helper.getMethodInfo(m).split("\n");
		assertEquals("public static void copyFile(java.io.File, java.io.File) throws java.io.IOException;", lines[0]);
		// Every line after the signature must be blank or indented; an unindented line would mean
		// the section ran on into the next member's header.
		for (int i = 1; i < lines.length; i++)
		{
			assertTrue("another member's header: " + lines[i], lines[i].isEmpty() || lines[i].startsWith(" "));
		}

		List<JavapLocalVar> vars = helper.getLocalVars(m);
		assertEquals(4, vars.size());
		// copyFile is static, so there is no receiver slot: the two parameters take slots 0 and 1
		// and the two channels take slots 2 and 3, matching their list order.
		String[][] expected = { { "sourceFile", "Ljava/io/File;" }, { "destFile", "Ljava/io/File;" }, { "source", "Ljava/nio/channels/FileChannel;" }, { "destination", "Ljava/nio/channels/FileChannel;" } };
		for (int i = 0; i < expected.length; i++)
		{
			assertEquals(expected[i][0], vars.get(i).name);
			assertEquals(expected[i][1], vars.get(i).sig);
			assertEquals(i, vars.get(i).slot);
		}
		// The parameters are live from the first instruction, so their start offset is 0.
		assertEquals(0, vars.get(0).start);
		assertEquals(0, vars.get(1).start);
	}

	@Test public void readsTheGivenClassFolderAndTheMethodWithThatExactName() throws Exception
	{
		// "with" is part of the earlier "withLambda", and ParamFixture is only in build/test-classes.
		Method m = ParamFixture.class.getMethod("with", String.class);
		List<JavapLocalVar> vars = new JavapHelper(new File("build/test-classes")).getLocalVars(m);
		assertEquals(2, vars.size());
		assertEquals("only", vars.get(1).name);
	}
}//end JavapHelperTest
