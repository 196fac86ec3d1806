package com.norterex.bytecode;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Runs javap -v on a class and keeps only the output lines between a start target and an end
 * target. getMethodInfo and getLocalVars each replace both targets before a run.
 */
public class JavapHelper
{
	//--- Fields

	private File classDir;
	private JavapTarget start;
	private JavapTarget end;

	//--- Inner Classes

	public static class JavapTarget
	{
		/**
		 * A target matches a line only if every rule that is set holds: indent, exactMatch, no
		 * invalid prefix, and every mustContain string. offset counts lines after the match. With
		 * 0, the matched line is the first kept for a start, or the first dropped for an end.
		 */
		public int indentLvl = -1;	//-1 means all indent levels are valid
		public int offset = 0;
		public List<String> mustContain = Lists.newArrayList();
		public List<String> invalidPrefixes = Lists.newArrayList();
		public String exactMatch;
		public boolean allowEmpty = false;

	}//end JavapTarget

	public static class JavapLocalVar
	{
		public int start;
		public int len;
		public int slot;
		public String name;
		public String sig;

		public JavapLocalVar(int start, int len, int slot, String name, String sig)
		{
			super();
			this.start = start;
			this.len = len;
			this.slot = slot;
			this.name = name;
			this.sig = sig;
		}

	}//end JavapLocalVar

	//--- Constructors

	public JavapHelper(File classDir)
	{
		this.classDir = classDir;
	}

	//--- Core

	public String runOnClass(Class cls)
	{
		List<String> cmdWithArgs = Lists.newArrayList("javap", "-v", "-classpath", classDir.getPath(), cls.getName());

		ProcessBuilder pb = new ProcessBuilder(cmdWithArgs);
		// Merged stderr text is filtered like normal output, and no second pipe is left unread.
		pb.redirectErrorStream(true); // Send any error output into the same stream we read...

		pb.directory(new File("."));
		Process proc = null;

		InputStream is = null;
		String ret = null;
		try
		{
			proc = pb.start();
			is = proc.getInputStream();

			ret = processStream(is);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		//finally ensures IO closed and process destroyed
		finally
		{
			if (proc != null)
			{
				proc.destroy();
			}
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					;
				}
			}
		}

		return ret;
	}//end runOnClass()

	private String processStream(InputStream is)
	{
		BufferedReader br = null;
		StringBuilder ret = new StringBuilder();
		// With no start target, capture begins at the first line. The end is tested only once
		// capture has begun, so the line matching start can never also end it.
		boolean matchedStart = start == null;
		boolean matchedEnd = false;
		boolean started = start == null;
		boolean done = false;

		int untilStart = -1;
		int untilEnd = -1;
		try
		{
			br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			while (line != null && !done)
			{
				//Just found the start of what we need?
				if (!matchedStart && doesLineMatchTarget(start, line))
				{
					untilStart = start.offset;
					matchedStart = true;
				}
				//Have we aleady seen start, and now we see end *and* found an end target?
				if (started && !matchedEnd && end != null && doesLineMatchTarget(end, line))
				{
					untilEnd = end.offset;
					matchedEnd = true;
				}
				if (untilStart > -1)
				{
					untilStart--;
					if (untilStart == -1)
					{
						started = true;
					}
				}
				if (untilEnd > -1)
				{
					untilEnd--;
					if (untilEnd == -1)
					{
						done = true;
					}
				}

				if (started && !done)
				{

					ret.append(line + "\n");
				}
				line = br.readLine();
			}

			return ret.toString();

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		//Always close the stream
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				} catch (IOException e)
				{
					;
				}
			}
		}

		return null;
	}//end processStream()

	private boolean doesLineMatchTarget(JavapTarget tgt, String line)
	{
		String withoutIndent = line;
		int actualIndent = 0;
		if (line.trim().length() == 0 && !tgt.allowEmpty)
		{
			return false;
		}
		// Only spaces count as indent. A line of spaces alone keeps indent 0 and its full text, so
		// it cannot equal an exactMatch of "".
		for (int i = 0; i < line.length(); i++)
		{
			if (line.charAt(i) != ' ')
			{
				withoutIndent = line.substring(i);
				actualIndent = i;
				break;
			}
		}

		if (tgt.indentLvl >= 0 && actualIndent != tgt.indentLvl)
		{
			return false;
		}

		if (tgt.exactMatch != null && !withoutIndent.equals(tgt.exactMatch))
		{
			return false;
		}

		for (String pre : tgt.invalidPrefixes)
		{
			if (withoutIndent.startsWith(pre))
			{
				return false;
			}
		}

		// Unlike the checks above, mustContain searches the line including its indent.
		for (String con : tgt.mustContain)
		{
			if (!line.contains(con))
			{
				return false;
			}
		}

		return true;
	}//end doesLineMatchTarget()

	public String getMethodInfo(Method m)
	{
		start = new JavapTarget();
		start.indentLvl = 0;
		start.mustContain.add(" " + m.getName() + "(");
		// Start is an unindented line holding " name(" that does not begin with "const". End is
		// the next unindented non-blank line, and that line is not kept.
		start.invalidPrefixes.add("const");

		end = new JavapTarget();
		end.indentLvl = 0;
		end.offset = 0;

		return runOnClass(m.getDeclaringClass());
	}//end getMethodInfo()

	public List<JavapLocalVar> getLocalVars(Method m)
	{
		String mi = getMethodInfo(m);
		if (mi == null)
		{
			return null;
		}

		//Reuse core system for processing an entire stream: It can be filtered the exact same way (looking for some line matching some pattern)
		ByteArrayInputStream bais = new ByteArrayInputStream(mi.getBytes());
		start = new JavapTarget();
		// Capture begins two lines past the "LocalVariableTable: " heading, after the heading and
		// the column titles. It stops at the first fully empty line.
		start.indentLvl = 2;
		start.exactMatch = "LocalVariableTable: ";
		start.offset = 2;
		end = new JavapTarget();
		end.indentLvl = 0;
		end.allowEmpty = true;
		end.exactMatch = "";
		String localVars = processStream(bais);

		//Process the five cols into a new bean.
		BufferedReader br = new BufferedReader(new StringReader(localVars));
		List<JavapLocalVar> ret = Lists.newArrayList();
		try
		{
			String line = br.readLine();
			while (line != null)
			{
				line = line.trim();
				// Each row has five columns: start, length, slot, name, signature. "0  10  0  this
				// LFoo;" becomes JavapLocalVar(0, 10, 0, "this", "LFoo;").
				String[] parts = line.split("[\\s]+");
				JavapLocalVar var = new JavapLocalVar(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), parts[3], parts[4]);
				ret.add(var);

				line = br.readLine();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return ret;
	}//end getLocalVars()

}//end JavapHelper
