package indicator;

/**
 * A pager adapter that names its pages for the title indicator.
 */
public interface PageTitleProvider {
	CharSequence getPageTitle(int position);
}
