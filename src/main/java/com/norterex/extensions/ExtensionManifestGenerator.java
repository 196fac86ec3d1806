/*
 * Scans the compiled classes under a bin directory for methods carrying any of three entry-point
 * annotations and writes their metadata as flat key/value pairs to info.properties in a dist
 * directory. main hands the three directories to the constructor, which does all the work: it
 * narrows the Reflections virtual file system to plain directories, collects the annotated
 * methods, and gives each method a running index i. For each index, extractCoreInfo stores the
 * annotation's descriptive text or a default, extractMethodProperties stores the class, method and
 * parameter data, and the loop itself adds scope and output keys. typeToString renders parameter
 * types, and recursiveCopy with copyFile mirrors .class files into another directory.
 */
package com.norterex.extensions;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norterex.bytecode.VarNameExtractor;
import com.norterex.external.control.XMimEntryPoint;
import com.norterex.external.control.XMimMessageEventEntryPoint;
import com.norterex.external.control.XMimPatientListEntryPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.vfs.Vfs;

//Use full reflection at this step to locate all annotated methods, then precompute all class + method metadata for other systems to use.
public class ExtensionManifestGenerator
{
	//--- Constants

	//Note that these are used *only* if the field is *not* properly annotated (or it's left blank on the annotation)
	private static final String ddAuth = "Unknown";
	private static final String ddName = "Untitled";
	private static final String ddDesc = "No description.";
	private static final String ddCategory = "None";
	private static final String ddInst = "Unknown";
	private static final String ddVersion = "Unknown";
	private static final String ddWebsite = "None";
	private static final String ddIcon = "";//Assume nothing unless specified
	private static final String ddTip = "";

	/**
	 * Output names fall back to this prefix plus the output's position, such as result0 and
	 * result1, whenever the annotation's name count differs from its type count.
	 */
	public static final String DEFAULT_OUTPUT_NAME_PREFIX = "result";

	//--- Main

	public static void main(String[] args)
	{
		// Needs at least three arguments in this order; with fewer, indexing args throws
		// ArrayIndexOutOfBoundsException before any scanning starts.
		File srcDir = new File(args[0]);
		File binDir = new File(args[1]);
		File distDir = new File(args[2]);
		// The constructor performs the whole generation, so the new object is not kept.
		new ExtensionManifestGenerator(srcDir, binDir, distDir);
	}

	//--- Helpers

	private String getInfo(String fromAnno, String def)
	{
		// Treats null and the empty string alike, so an attribute left as "" yields the default;
		// getInfo("", ddName) gives "Untitled".
		return ((fromAnno == null || "".equals(fromAnno)) ? def : fromAnno);
	}//end getInfo()

	//Use VFS to do a recursive add on all found files.
	private void recursiveFileAdd(List<Vfs.File> fileList, File curDir)
	{
		// Depth-first walk that adds every regular file below curDir. listFiles returns null for a
		// path that is not a readable directory, so this must be given directories only.
		for (final File f : curDir.listFiles())
		{
			if (f.isDirectory())
			{
				recursiveFileAdd(fileList, f);
			} else
			{
				fileList.add(new Vfs.File()
				{
					@Override public String getRelativePath()
					{
						return f.getPath();
					}

					@Override public String getName()
					{
						return f.getName();
					}

					@Override public InputStream openInputStream() throws IOException
					{
						return new FileInputStream(f);
					}
				});
			}
		}
	}//end recursiveFileAdd()

	//--- Constructors

	public ExtensionManifestGenerator(File srcDir, File binDir, File distDir)
	{
		Set<URL> toUse = Sets.newHashSet();
		try
		{
			// Only binDir is scanned; if its URL cannot be built, the set stays empty.
			URL url = binDir.toURI().toURL();
			toUse.add(url);
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		//Accepts plain file-system directories and lists their files recursively
		Vfs.UrlType legitUrlType = new Vfs.UrlType()
		{
			@Override public boolean matches(URL url)
			{
				try
				{
					// Only file-protocol URLs that point at an existing directory are accepted; a
					// jar or a single file does not match this type.
					return "file".equalsIgnoreCase(url.getProtocol()) && new File(url.toURI()).isDirectory();
				} catch (URISyntaxException e)
				{
					e.printStackTrace();
				}
				return false;
			}

			@Override public Vfs.Dir createDir(URL url)
			{
				File dir = null;
				try
				{
					dir = new File(url.toURI());
				} catch (URISyntaxException e)
				{
					e.printStackTrace();
					return null;
				}

				final File dirToScan = dir;

				return new Vfs.Dir()
				{

					@Override public String getPath()
					{
						return dirToScan.getAbsolutePath();
					}

					@Override public Iterable<Vfs.File> getFiles()
					{
						List<Vfs.File> ret = Lists.newArrayList();
						// The list is rebuilt on every call by walking dirToScan again.
						recursiveFileAdd(ret, dirToScan);
						return ret;
					}

					@Override public void close()
					{
					}
				};

			}
		};

		//Temporarily restrict Vfs to the directory URL type while scanning, then restore the defaults
		List<Vfs.UrlType> origDefs = Vfs.getDefaultUrlTypes();
		// This must be set before the Reflections constructor below runs, because that constructor
		// does the scan and resolves URLs through the default types.
		Vfs.setDefaultURLTypes(Lists.newArrayList(legitUrlType));

		Reflections r = new Reflections(new ConfigurationBuilder().setUrls(toUse).setScanners(new MethodAnnotationsScanner()));
		// The result is a Set, so the order of entries, and thus their indices, follows the set's
		// iteration order.
		Set<Method> entryMethods = r.getMethodsAnnotatedWith(XMimEntryPoint.class);

		Vfs.setDefaultURLTypes(origDefs);

		System.out.println("Found " + entryMethods.size() + " MIM entry methods.");
		XMimEntryPoint anno;

		Properties props = new Properties();

		// i is shared by all three loops, so indices run without gaps across kinds: 2 session, 1
		// patient-list and 1 message-event method get 0, 1, 2 and 3, and ENTRY_COUNT becomes 4.
		int i = 0;
		for (Method m : entryMethods)
		{
			anno = m.getAnnotation(XMimEntryPoint.class);

			extractCoreInfo(anno, props, i);

			extractMethodProperties(m, props, i);

			props.setProperty("SCOPE_" + i, "session");
			Class<?>[] oTypes = anno.outputTypes();
			String[] oNames = anno.outputNames();
			int oc = oTypes.length;
			props.setProperty("OUTPUT_COUNT_" + i, String.valueOf(oc));
			for (int p = 0; p < oc; p++)
			{
				props.setProperty("OUTPUT_TYPE_" + i + "_" + p, oTypes[p].getName());
				//The output name attribute may not be specified for all outputs
				if (oNames.length == oc)
				{
					props.setProperty("OUTPUT_NAME_" + i + "_" + p, oNames[p]);
				} else
				{
					// Any mismatch, with fewer or with more names, replaces every name: 3 types
					// with 2 names give result0, result1 and result2.
					props.setProperty("OUTPUT_NAME_" + i + "_" + p, DEFAULT_OUTPUT_NAME_PREFIX + p);
				}

			}
			i++;
		}

		//Repeat above, but for method types beyond the main session flow

		entryMethods = r.getMethodsAnnotatedWith(XMimPatientListEntryPoint.class);
		System.out.println("Found " + entryMethods.size() + " patient list entry methods.");
		XMimPatientListEntryPoint pAnno;
		for (Method m : entryMethods)
		{

			pAnno = m.getAnnotation(XMimPatientListEntryPoint.class);

			extractCoreInfo(pAnno, props, i);
			extractMethodProperties(m, props, i);

			props.setProperty("SCOPE_" + i, "patient list");

			i++;
		}

		Set<Method> eventMethods = r.getMethodsAnnotatedWith(XMimMessageEventEntryPoint.class);
		System.out.println("Found " + eventMethods.size() + " Message Event entry methods");

		XMimMessageEventEntryPoint eAnno;
		for (Method m : eventMethods)
		{

			eAnno = m.getAnnotation(XMimMessageEventEntryPoint.class);

			extractCoreInfo(eAnno, props, i);
			extractMethodProperties(m, props, i);

			props.setProperty("SCOPE_" + i, "message receiver");
			i++;
		}

		// Set after all three loops, so it equals the total entry count, and the keys use indices
		// 0 to ENTRY_COUNT-1.
		props.setProperty("ENTRY_COUNT", String.valueOf(i));

		Calendar c = Calendar.getInstance();
		// FULL date and time style in Locale.US keeps the text the same whatever the machine's
		// locale.
		DateFormat ti = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US);
		props.setProperty("CREATION_DATE", ti.format(c.getTime()));
		BufferedWriter bw = null;
		try
		{
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(distDir, "info.properties"))));
			props.store(bw, "");
		} catch (Exception e)
		{
			e.printStackTrace();
			// System.exit stops the JVM here, so the finally block below does not run on this
			// path.
			System.exit(-1);
		}
		//Always close the writer
		finally
		{
			if (bw != null)
			{
				try
				{
					bw.close();
				} catch (IOException ioe)
				{
					;
				}
			}
		}
	}//end ctor

	/**
	 * Each overload writes the same nine keys for index i. The institution is stored under
	 * COMPANY_i, and a blank icon or tip stays an empty string because its default is empty.
	 */
	private void extractCoreInfo(XMimEntryPoint anno, Properties props, int i)
	{
		String name, auth, desc, cat, inst, version, site, icon, tip;

		name = getInfo(anno.name(), ddName);
		auth = getInfo(anno.author(), ddAuth);
		desc = getInfo(anno.description(), ddDesc);
		cat = getInfo(anno.category(), ddCategory);
		inst = getInfo(anno.institution(), ddInst);
		version = getInfo(anno.version(), ddVersion);
		site = getInfo(anno.website(), ddWebsite);
		icon = getInfo(anno.icon(), ddIcon);
		tip = getInfo(anno.tip(), ddTip);

		props.setProperty("NAME_" + i, name);
		props.setProperty("AUTHOR_" + i, auth);
		props.setProperty("DESC_" + i, desc);
		props.setProperty("CATEGORY_" + i, cat);
		props.setProperty("COMPANY_" + i, inst);
		props.setProperty("VERSION_" + i, version);
		props.setProperty("WEBSITE_" + i, site);
		props.setProperty("ICON_" + i, icon);
		props.setProperty("ICON_TIP_" + i, tip);
	}//end extractCoreInfo()

	private void extractCoreInfo(XMimPatientListEntryPoint anno, Properties props, int i)
	{
		String name, auth, desc, cat, inst, version, site, icon, tip;
		name = getInfo(anno.name(), ddName);
		auth = getInfo(anno.author(), ddAuth);
		desc = getInfo(anno.description(), ddDesc);
		cat = getInfo(anno.category(), ddCategory);
		inst = getInfo(anno.institution(), ddInst);
		version = getInfo(anno.version(), ddVersion);
		site = getInfo(anno.website(), ddWebsite);
		icon = getInfo(anno.icon(), ddIcon);
		tip = getInfo(anno.tip(), ddTip);
		props.setProperty("NAME_" + i, name);
		props.setProperty("AUTHOR_" + i, auth);
		props.setProperty("DESC_" + i, desc);
		props.setProperty("CATEGORY_" + i, cat);
		props.setProperty("COMPANY_" + i, inst);
		props.setProperty("VERSION_" + i, version);
		props.setProperty("WEBSITE_" + i, site);
		props.setProperty("ICON_" + i, icon);
		props.setProperty("ICON_TIP_" + i, tip);
	}//end extractCoreInfo()

	/**
	 * Third copy of the same mapping; a change to the key set must be made in all three overloads
	 * to keep entries uniform.
	 */
	private void extractCoreInfo(XMimMessageEventEntryPoint anno, Properties props, int i)
	{
		String name, auth, desc, cat, inst, version, site, icon, tip;
		name = getInfo(anno.name(), ddName);
		auth = getInfo(anno.author(), ddAuth);
		desc = getInfo(anno.description(), ddDesc);
		cat = getInfo(anno.category(), ddCategory);
		inst = getInfo(anno.institution(), ddInst);
		version = getInfo(anno.version(), ddVersion);
		site = getInfo(anno.website(), ddWebsite);
		icon = getInfo(anno.icon(), ddIcon);
		tip = getInfo(anno.tip(), ddTip);
		props.setProperty("NAME_" + i, name);
		props.setProperty("AUTHOR_" + i, auth);
		props.setProperty("DESC_" + i, desc);
		props.setProperty("CATEGORY_" + i, cat);
		props.setProperty("COMPANY_" + i, inst);
		props.setProperty("VERSION_" + i, version);
		props.setProperty("WEBSITE_" + i, site);
		props.setProperty("ICON_" + i, icon);
		props.setProperty("ICON_TIP_" + i, tip);
	}//end extractCoreInfo()

	private void extractMethodProperties(Method m, Properties props, int i)
	{
		VarNameExtractor vne = new VarNameExtractor();
		// getParamNames reads the class bytes and returns names ordered by local-variable slot,
		// which follows declaration order, so position p here lines up with rawTypes[p] and
		// pTypes[p].
		List<String> pNames = vne.getParamNames(m);

		Class<?>[] rawTypes = m.getParameterTypes();
		Type[] pTypes = m.getGenericParameterTypes();

		props.setProperty("CLASS_" + i, m.getDeclaringClass().getName());
		props.setProperty("METHOD_" + i, m.getName());
		// The loop bound comes from the name list, not from the reflected arrays, so both arrays
		// need at least pc elements.
		int pc = pNames.size();
		props.setProperty("PARAM_COUNT_" + i, String.valueOf(pc));
		for (int p = 0; p < pc; p++)
		{
			props.setProperty("PARAM_TYPE_" + i + "_" + p, rawTypes[p].getName());
			// Differs from the raw type only for parameterized types: a List<String> parameter
			// gives java.util.List above but java.util.List<java.lang.String> here.
			props.setProperty("PARAM_TYPE_GENERIC_" + i + "_" + p, typeToString(pTypes[p]));
			props.setProperty("PARAM_NAME_" + i + "_" + p, pNames.get(p));
		}
	}//end extractMethodProperties()

	//Supports classes and nested parameterized types
	public static String typeToString(Type type)
	{
		if (type instanceof Class)
		{
			// getName gives binary names, so an int[] comes out as "[I" and a nested class is
			// joined with '$'.
			return ((Class<?>) type).getName();
		} else if (type instanceof ParameterizedType)
		{
			ParameterizedType pt = (ParameterizedType) type;
			// getRawType of a parameterized type is a Class, so this recursive call ends in the
			// first branch.
			StringBuilder sb = new StringBuilder(typeToString(pt.getRawType()));
			Type[] targs = pt.getActualTypeArguments();
			if (targs.length > 0)
			{
				sb.append('<');
				for (int i = 0; i < targs.length; i++)
				{
					// Arguments recurse, so Map<String, List<Integer>> becomes
					// java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>.
					sb.append(typeToString(targs[i]));
					if (i < targs.length - 1)
					{
						sb.append(", ");
					}
				}
				sb.append('>');
			}
			return sb.toString();
		} else
		{
			// The exception is unchecked and nothing between here and the constructor catches it,
			// so a parameter such as List<? extends X> or a bare type variable aborts the whole
			// generation.
			throw new UnsupportedOperationException("Wildcard types, generic arrays, and type vars are not currently supported.");
		}
	}//end typeToString()

	private void recursiveCopy(File binDir, File tmpDir) throws IOException
	{
		//Recursively copy all class files over
		Set<File> toBeProcessed = new HashSet<File>();
		toBeProcessed.add(binDir);
		// Works one directory level per pass: the set is copied, cleared, then refilled with the
		// children of each directory; it ends when a pass adds nothing.
		while (!toBeProcessed.isEmpty())
		{
			ArrayList<File> thisLoop = new ArrayList<File>(toBeProcessed);
			toBeProcessed.clear();
			for (File file : thisLoop)
			{
				if (file.isDirectory())
				{
					for (File other : file.listFiles())
					{
						toBeProcessed.add(other);
					}
				} else
				{
					if (file.getAbsolutePath().endsWith(".class"))
					{
						String path = file.getAbsolutePath();
						// Maps the path into tmpDir by replacing the first occurrence of binDir's
						// absolute path. quote and quoteReplacement keep regex characters,
						// backslashes and $ in either path literal; with binDir /b and tmpDir /t,
						// /b/x/A.class becomes /t/x/A.class.
						path = path.replaceFirst(Pattern.quote(binDir.getAbsolutePath()), Matcher.quoteReplacement(tmpDir.getAbsolutePath()));

						File newFile = new File(path);
						// Creates any missing parent directories so the mirrored tree exists
						// before the copy.
						newFile.getParentFile().mkdirs();
						copyFile(file, newFile);
					}
				}
			}
		}
	}//end recursiveCopy()

	public static void copyFile(File sourceFile, File destFile) throws IOException
	{
		if (!destFile.exists())
		{
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try
		{
			source = new FileInputStream(sourceFile).getChannel();
			// Opening a FileOutputStream truncates an existing destination, so the copy replaces
			// its old contents.
			destination = new FileOutputStream(destFile).getChannel();
			// Asks for source.size() bytes, written from position 0 of the destination.
			destination.transferFrom(source, 0, source.size());
		} finally
		{
			if (source != null)
			{
				source.close();
			}
			if (destination != null)
			{
				destination.close();
			}
		}
	}

}//end ExtensionManifestGenerator
