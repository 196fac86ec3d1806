/*
 * Checks that VarNameExtractor returns parameter names in declaration order, even for doubles,
 * which take two slots each, and for a method beside a lambda, and that it returns null for an
 * overloaded name.
 */
package com.norterex.bytecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class VarNameExtractorTest
{
	@Test public void readsParameterNamesInOrder() throws Exception
	{
		VarNameExtractor vne = new VarNameExtractor();
		assertEquals(Arrays.asList("low", "high", "sigma"), vne.getParamNames(ParamFixture.class.getMethod("wide", double.class, double.class, double.class)));
		assertEquals(Arrays.asList("first", "second"), vne.getParamNames(ParamFixture.class.getMethod("withLambda", String.class, int.class)));
	}

	@Test public void returnsNullWhenTwoMethodsShareTheName() throws Exception
	{
		assertNull(new VarNameExtractor().getParamNames(ParamFixture.class.getMethod("twice", int.class)));
	}
}//end VarNameExtractorTest
