package org.cyvadex.ios.info;

public interface Info {
	/**
	 * Liczba porządkowa wydania.
	 */
	public int getMajor();

	/**
	 * Liczba porządkowa wersji.
	 */
	public int getMinor();

	/**
	 * Liczba porządkowa buildu.
	 */
	public int getBuild();

	/**
	 * Kod wydania.
	 */
	public String getView();

	/**
	 * Dostawca artefaktu.
	 */
	public String getVendor();

	/**
	 * Nazwa artefaktu.
	 */
	public String getName();

	/**
	 * Wersja literowa artefaktu.
	 */
	public String getVersion();

	/**
	 * Data kompozycji bieżącego artefaktu/wydania.
	 */
	public String getDate();

	/**
	 * Wersja natywna artefaktu.
	 */
	public String getNative();

}
