package com.norterex.bytecode;

/**
 * Methods whose parameter names the VarNameExtractor and JavapHelper tests read; the nested class
 * gives this class its NestMembers attribute.
 */
public class ParamFixture
{
	public void wide(double low, double high, double sigma)
	{
	}

	public void withLambda(String first, int second)
	{
		Runnable r = () -> {};
		r.run();
	}

	public void with(String only)
	{
	}

	public void twice(int a)
	{
	}

	public void twice(String a)
	{
	}

	static class Nested
	{
	}
}//end ParamFixture
