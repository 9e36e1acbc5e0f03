package com.zenvitec.mazec;

/**
 * The build's fixed options, beside BuildConfig. DEVICE_TYPE is read in static initialisers, so it
 * is a constant of the build.
 */
public final class BuildOption {

	public enum DeviceType { SMARTPHONE, TABLET }

	public enum DeviceName { NONE, KINDLEFIRE }

	public enum DeviceVendor { NONE, AMAZON, ONKYO, SAMSUNG }

	public enum ProductType { PREMIUM, TRIAL }

	public static final DeviceType DEVICE_TYPE = DeviceType.SMARTPHONE;
}
