package pelmelix.common.module.lang;

import android.content.Context;

import pelmelix.common.creator.BaseManagerC;

/**
 * 当前语言管理类。
 */
public class MultiLangManager extends BaseManagerC {
	/**
	 * Stays null until onCreate runs, and every other method dereferences it, so calling them
	 * before onCreate throws NullPointerException.
	 */
	private LangImpl langImpl;

	/**
	 * 添加语言改变listener
	 * 
	 * @param listener
	 *            语言改变的listener
	 */
	public void addListener(ILangChangeListener listener) {
		langImpl.addListener(listener);
	}

	/**
	 * 获取当前语言。
	 * 
	 * @return 系统当前语言。用int类型。1 表示简体中文，2 表示英文。
	 */
	public int getCurrentLang() {
		return langImpl.getCurrentLang();
	}

	/**
	 * 是否是简体中文。
	 * 
	 * @return 当前语言为简体中文Chinese Simple，返回true；否则返回false
	 */
	public boolean isCHS() {
		// Any value other than 1 or 2 makes both isCHS and isENG return false.
		return getCurrentLang() == 1;
	}

	/**
	 * 是否是英文。
	 * 
	 * @return 当前语言为英文English，返回true；否则返回false
	 */
	public boolean isENG() {
		return getCurrentLang() == 2;
	}

	@Override
	public void onCreate(Context context) {
		langImpl = new LangImpl();
		langImpl.onCreate(context);

		// Registered only after its own onCreate has finished.
		setImpl(langImpl);
	}

	/**
	 * 通知当前语言
	 * 
	 * @param currentLang
	 *            1 表示简体中文，2 表示英文
	 */
	public void onCurrentLangNotify(int currentLang) {
		langImpl.notifyCurrentLang(currentLang);
	}

	/**
	 * 删除语言改变listener
	 * 
	 * @param listener
	 *            语言改变的listener
	 */
	public void removeListener(ILangChangeListener listener) {
		langImpl.removeListener(listener);
	}
}
