import com.norterex.external.control.XMimEntryPoint;
import com.norterex.external.control.XMimMessageEventEntryPoint;
import com.norterex.external.control.XMimPatientListEntryPoint;

import java.util.List;
import java.util.Map;

/**
 * An example extension with one entry point of each kind, for the README's run of the manifest
 * generator. Compile it with -g so that the parameter names can be read.
 */
public class SampleExtension
{
	@XMimEntryPoint(name = "Measure Lesion", author = "Jo Park", description = "Measures a lesion on the current image.", category = "Measurement", institution = "Example Clinic", version = "1.0", outputTypes = { Double.class, String.class }, outputNames = { "volume", "report" })
	public void measure(String lesionName, double threshold, List<String> tags)
	{
	}

	@XMimPatientListEntryPoint
	public void exportList(List<String> patientIds, boolean anonymize)
	{
	}

	@XMimMessageEventEntryPoint(name = "Log Messages", author = "Jo Park")
	public void onMessage(String topic, Map<String, Integer> counts)
	{
	}
}//end SampleExtension
