package com.norterex.bytecode;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Reads parameter names from a method's LocalVariableTable with ASM, so the class must carry local
 * variable debug info. Returns null when the name matches no method or several, or when the table
 * has too few entries.
 */
public class VarNameExtractor
{
	//--- Inner Classes
	private static class LocalVarWithIdx
	{
		public String varName;
		public int idx;

		public LocalVarWithIdx(String varName, int idx)
		{
			super();
			this.varName = varName;
			this.idx = idx;
		}
	}//end LocalVarWithIdx

	//--- Methods

	public List<String> getParamNames(final Method m)
	{
		final Class<?> dc = m.getDeclaringClass();

		String res = dc.getName();
		System.out.println("Processing method: " + res + "." + m.getName());
		// A class named "a.B$C" is loaded from the resource "a/B$C.class".
		res = res.replace('.', '/') + ".class";

		InputStream rs = Thread.currentThread().getContextClassLoader().getResourceAsStream(res);

		final List<String> ret = Lists.newArrayList();
		try (rs)
		{
			ClassReader cr = new ClassReader(rs);

			final List<LocalVarWithIdx> vars = Lists.newArrayList();
			final int[] varCount = new int[] { -1 };
			//Single-element arrays so the anonymous visitors can update these values
			final boolean[] foundMethod = new boolean[] { false };
			final boolean[] dupedMethod = new boolean[] { false };

			ClassVisitor cv = new ClassVisitor(Opcodes.ASM9)
			{
				@Override public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
				{

					System.out.println("Visiting method: " + name);
					// Methods are matched by name only, so any overload makes the lookup fail.
					if (!name.equals(m.getName()))
					{
						return null;
					}
					if (foundMethod[0])
					{
						dupedMethod[0] = true;
						return null;
					}
					foundMethod[0] = true;

					// Parameter count comes from the descriptor; "(IJLjava/lang/String;)V" gives
					// 3.
					varCount[0] = Type.getArgumentTypes(desc).length;
					System.out.println("Looking for " + varCount[0] + " method params...");
					// Slots the parameters take, counting one for "this"; long and double take two.
					final int argSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;

					return new MethodVisitor(Opcodes.ASM9)
					{
						public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index)
						{

							System.out.println("Visiting var: " + name + " Desc: " + desc + " Start: " + start + " End: " + end + " Idx: " + index);
							//Skip the "this" reference of instance methods
							if ("this".equals(name))
							{
								return;
							}

							// Drops entries whose slot exceeds the slots the parameters take; with
							// two int parameters, slots 0 to 3 pass, with two long ones 0 to 5.
							if (index > argSlots)
							{
								return;
							}
							vars.add(new LocalVarWithIdx(name, index));
						}
					};
				}//end visitMethod()
			};

			// Flags 0 keep the debug attributes that hold local variable names.
			cr.accept(cv, 0);
			if (!foundMethod[0])
			{
				System.out.println("Could not locate method named " + m.getName() + ".  Failing.");
				return null;
			}

			if (dupedMethod[0])
			{
				System.out.println("Multiple methods named " + m.getName() + ". Cannot handle method name collision. Failing.");
				return null;
			}

			//Sort all vars discovered on index: Lazy way to only avoid local vars defined within a method, which come through with higher indexes
			Collections.sort(vars, new Comparator<LocalVarWithIdx>()
			{
				@Override public int compare(LocalVarWithIdx o1, LocalVarWithIdx o2)
				{
					// Slots are non-negative and at most 65535, so the subtraction cannot
					// overflow.
					return o1.idx - o2.idx;
				}
			});
			if (varCount[0] > vars.size())
			{
				System.out.println("Method named " + m.getName() + " doesn't have the expected number of parameters? Failing. (Expected " + varCount[0] + ")");
				return null;
			}

			// After sorting, the names in the lowest slots are taken as the parameters, in
			// declaration order.
			for (int i = 0; i < varCount[0]; i++)
			{
				ret.add(vars.get(i).varName);
			}

		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		StringBuilder finalMsg = new StringBuilder("Found param names: ");
		for (int i = 0; i < ret.size(); i++)
		{
			finalMsg.append(ret.get(i));
			if (i != ret.size() - 1)
			{
				finalMsg.append(", ");
			}
		}
		System.out.println(finalMsg);
		return ret;
	}//end getParamNames()

}//end VarNameExtractor
