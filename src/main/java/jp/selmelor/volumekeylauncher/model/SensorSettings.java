package jp.selmelor.volumekeylauncher.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON fields are skipped on read, so settings saved with extra keys still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SensorSettings {
	/**
	 * Sensor flags are public fields, while their thresholds stay private behind getters and
	 * setters.
	 */
	public boolean proximity = false;
	private int proximityValue = 0;
	public boolean light = false;
	private int lightValue = 0;
	public boolean orientation = false;
	/**
	 * Vertical and horizontal thresholds default to 20; proximity and light thresholds default to
	 * 0.
	 */
	private int verticalValue = 20;
	private int horizontalValue = 20;

	/**
	 * @return the horizontalValue
	 */
	public int getHorizontalValue() {
		return horizontalValue;
	}

	/**
	 * @return the lightValue
	 */
	public int getLightValue() {
		return lightValue;
	}

	/**
	 * @return the proximityValue
	 */
	public int getProximityValue() {
		return proximityValue;
	}

	/**
	 * @return the verticalValue
	 */
	public int getVerticalValue() {
		return verticalValue;
	}

	/**
	 * @param horizontalValue
	 *            the horizontalValue to set
	 */
	public void setHorizontalValue(int horizontalValue) {
		this.horizontalValue = horizontalValue;
	}

	/**
	 * @param light
	 *            the light to set
	 */
	public void setLight(boolean light) {
		this.light = light;
	}

	/**
	 * @param lightValue
	 *            the lightValue to set
	 */
	public void setLightValue(int lightValue) {
		this.lightValue = lightValue;
	}

	/**
	 * @param orientation
	 *            the orientation to set
	 */
	public void setOrientation(boolean orientation) {
		this.orientation = orientation;
	}

	/**
	 * @param proximity
	 *            the proximity to set
	 */
	public void setProximity(boolean proximity) {
		this.proximity = proximity;
	}

	/**
	 * @param proximityValue
	 *            the proximityValue to set
	 */
	public void setProximityValue(int proximityValue) {
		this.proximityValue = proximityValue;
	}

	/**
	 * @param verticalValue
	 *            the verticalValue to set
	 */
	public void setVerticalValue(int verticalValue) {
		this.verticalValue = verticalValue;
	}

}
