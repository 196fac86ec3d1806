package com.norterex.extensions;

import com.norterex.external.control.XMimEntryPoint;
import com.norterex.external.control.XMimMessageEventEntryPoint;
import com.norterex.external.control.XMimPatientListEntryPoint;

import java.util.List;
import java.util.Map;

/**
 * Every annotated method of the test sources, since the generator test scans the whole test class
 * folder.
 */
public class ManifestFixture
{
	@XMimEntryPoint(name = "Contour", author = "Ann Lee", institution = "North Clinic", outputTypes = { String.class, Integer.class }, outputNames = { "label", "count" })
	public void contour(String label, int count, List<String> tags)
	{
	}

	@XMimEntryPoint(outputTypes = { String.class, Double.class }, outputNames = { "only" })
	public void blank(double low, double high)
	{
	}

	@XMimPatientListEntryPoint(name = "Review", institution = "North Clinic")
	public static void review(Map<String, List<Integer>> byPatient)
	{
	}

	@XMimMessageEventEntryPoint(name = "Listen")
	public void listen(String message)
	{
	}
}//end ManifestFixture
