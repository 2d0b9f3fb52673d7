package cyvirel.aifargotof.galery;

/**
 * Supplies an icon resource for each page index below getCount().
 */
public interface IconPagerAdapter {
	/**
	 * Get icon representing the page at index
	 * 
	 * @param index
	 *            the page index
	 * @return the resource identifier of the icon
	 */
	int getIconResId(int index);

	/**
	 * Get number of pages in the adapter
	 * 
	 * @return the number of pages
	 */
	int getCount();
}
