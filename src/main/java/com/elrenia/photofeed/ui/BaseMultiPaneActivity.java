/*
 * Base for screens with several panes. BaseActivity.openActivityOrFragment asks
 * onSubstituteFragmentForActivityLaunch with the target activity's class name, and a subclass
 * returns a FragmentReplaceInfo to show a fragment instead. The default of null always starts the
 * activity.
 */
package com.elrenia.photofeed.ui;

/**
 * A multi-pane activity: screens opened through openActivityOrFragment may be shown as a
 * fragment in one of its panes instead of as a new activity.
 */
public abstract class BaseMultiPaneActivity extends ActionActivity {

	/**
	 * Returns the fragment to show in place of the given activity, or null to start the
	 * activity itself.
	 */
	public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(String activityClassName) {
		return null;
	}

	/**
	 * Which fragment to show, with what tag, in which container.
	 */
	public static class FragmentReplaceInfo {
		/**
		 * The class is created by name through Fragment.instantiate, so it needs a public
		 * no-argument constructor.
		 */
		private Class<?> mFragmentClass;
		private String mFragmentTag;
		private int mFragmentContainerId;

		public FragmentReplaceInfo(Class<?> fragmentClass, String fragmentTag, int fragmentContainerId) {
			mFragmentClass = fragmentClass;
			mFragmentTag = fragmentTag;
			mFragmentContainerId = fragmentContainerId;
		}

		public Class<?> getFragmentClass() {
			return mFragmentClass;
		}

		public String getFragmentTag() {
			return mFragmentTag;
		}

		public int getFragmentContainerId() {
			return mFragmentContainerId;
		}
	}
}
