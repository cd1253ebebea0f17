package nz.co.sydedex.mymeter.service.impl;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.beans.Consumer;

// url builder for energy comparison feature
public final class EnergyComparisonService {

	private static String TAG = "mymeter-EnergyComparisonService";

	// constructor
	public EnergyComparisonService() {}
	
	// builds the url of the rendered energy comparison page for the given consumer
	public static String getEnergyComparisonRenderURL(final Consumer consumer) {
		// Only builds the URL and sends nothing. The consumer number is the last path segment
		// after the configured service prefix.
		return MyMeter.getConfig().getServiceURLPrefix() + "energycomparisons/render_v1/" + consumer.getConsumerNo();
	}
	
}
