package cn.ixvivex.util;

/**
 * 输入框回调接口
 * 
 */
public interface EditTextDialogListener {
	/**
	 * 点击确定后回调接口
	 * 
	 * @param md5
	 *            输入框返回的字符串
	 */
	public void ClickOK(String md5);

	/**
	 * 点击取消后回调接口
	 * 
	 */
	public void ClickCancel();
}
