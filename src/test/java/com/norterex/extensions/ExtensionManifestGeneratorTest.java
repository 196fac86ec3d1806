/*
 * Runs the manifest generator over the test sources and classes, loads the info.properties it
 * writes, and checks the numbered keys of each entry; typeToString and copyFile are also tested
 * directly. Entries are found by their METHOD_ value, so the tests do not depend on scan order.
 */
package com.norterex.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtensionManifestGeneratorTest
{
	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so files from one test do not
	 * reach the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These fields exist only so their generic types can be read; they must stay public because
	 * getField finds only public fields.
	 */
	public Map<String, List<Integer>> nested;

	public List<? extends Number> wildcard;

	/**
	 * The constructor alone does the whole run: nothing else is called before info.properties is
	 * read back from distDir.
	 */
	private Properties generate() throws Exception
	{
		File distDir = tmp.newFolder("dist");
		new ExtensionManifestGenerator(new File("src/test/java"), new File("build/test-classes"), distDir);
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(distDir, "info.properties")))
		{
			props.load(in);
		}
		return props;
	}

	/**
	 * Scans indexes 0 to ENTRY_COUNT - 1 for the first METHOD_ value equal to the name. A missing
	 * ENTRY_COUNT makes parseInt throw.
	 */
	private static int entry(Properties props, String method)
	{
		for (int i = 0; i < Integer.parseInt(props.getProperty("ENTRY_COUNT")); i++)
		{
			if (method.equals(props.getProperty("METHOD_" + i)))
			{
				return i;
			}
		}
		throw new AssertionError("no entry for " + method);
	}

	@Test public void writesEveryEntryOfTheScannedClasses() throws Exception
	{
		Properties props = generate();
		// Four is the number of annotated methods in ManifestFixture; any other annotated method
		// under the test sources would raise this count.
		assertEquals("4", props.getProperty("ENTRY_COUNT"));

		// The institution is written under COMPANY, and PARAM_TYPE keeps the raw class while
		// PARAM_TYPE_GENERIC keeps the type arguments.
		int c = entry(props, "contour");
		assertEquals("session", props.getProperty("SCOPE_" + c));
		assertEquals(ManifestFixture.class.getName(), props.getProperty("CLASS_" + c));
		assertEquals("Contour", props.getProperty("NAME_" + c));
		assertEquals("Ann Lee", props.getProperty("AUTHOR_" + c));
		assertEquals("North Clinic", props.getProperty("COMPANY_" + c));
		assertEquals("3", props.getProperty("PARAM_COUNT_" + c));
		assertEquals("label", props.getProperty("PARAM_NAME_" + c + "_0"));
		assertEquals("int", props.getProperty("PARAM_TYPE_" + c + "_1"));
		assertEquals("tags", props.getProperty("PARAM_NAME_" + c + "_2"));
		assertEquals("java.util.List", props.getProperty("PARAM_TYPE_" + c + "_2"));
		assertEquals("java.util.List<java.lang.String>", props.getProperty("PARAM_TYPE_GENERIC_" + c + "_2"));
		assertEquals("2", props.getProperty("OUTPUT_COUNT_" + c));
		assertEquals("java.lang.Integer", props.getProperty("OUTPUT_TYPE_" + c + "_1"));
		assertEquals("count", props.getProperty("OUTPUT_NAME_" + c + "_1"));

		// blank sets no text values, so the defaults appear. It gives two output types but one
		// name, and the names come out as result0 and result1, so "only" is not kept.
		int b = entry(props, "blank");
		assertEquals("Untitled", props.getProperty("NAME_" + b));
		assertEquals("Unknown", props.getProperty("AUTHOR_" + b));
		assertEquals("No description.", props.getProperty("DESC_" + b));
		assertEquals("None", props.getProperty("CATEGORY_" + b));
		assertEquals("high", props.getProperty("PARAM_NAME_" + b + "_1"));
		assertEquals("result0", props.getProperty("OUTPUT_NAME_" + b + "_0"));
		assertEquals("result1", props.getProperty("OUTPUT_NAME_" + b + "_1"));

		// review is static, so its first parameter is still index 0.
		int r = entry(props, "review");
		assertEquals("patient list", props.getProperty("SCOPE_" + r));
		assertEquals("byPatient", props.getProperty("PARAM_NAME_" + r + "_0"));
		assertEquals("North Clinic", props.getProperty("COMPANY_" + r));

		int l = entry(props, "listen");
		assertEquals("message receiver", props.getProperty("SCOPE_" + l));
		assertEquals("Listen", props.getProperty("NAME_" + l));
		assertEquals("message", props.getProperty("PARAM_NAME_" + l + "_0"));
	}

	@Test public void typeToStringNestsArgumentsAndRejectsWildcards() throws Exception
	{
		assertEquals("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>", ExtensionManifestGenerator.typeToString(getClass().getField("nested").getGenericType()));
		// Takes the argument of List<? extends Number>, a wildcard, which typeToString must
		// reject.
		Type w = ((ParameterizedType) getClass().getField("wildcard").getGenericType()).getActualTypeArguments()[0];
		assertThrows(UnsupportedOperationException.class, () -> ExtensionManifestGenerator.typeToString(w));
	}

	@Test public void copyFileOverALongerFileLeavesTheSourceBytes() throws Exception
	{
		// dest starts longer than src; a copy that only overwrote from the start would leave 1, 2,
		// 3, 9, 9, 9.
		File src = tmp.newFile("src.bin");
		File dest = tmp.newFile("dest.bin");
		Files.write(src.toPath(), new byte[] { 1, 2, 3 });
		Files.write(dest.toPath(), new byte[] { 9, 9, 9, 9, 9, 9 });
		ExtensionManifestGenerator.copyFile(src, dest);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(dest.toPath()));
	}
}//end ExtensionManifestGeneratorTest
