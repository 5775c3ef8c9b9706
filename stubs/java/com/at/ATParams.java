// Stand-in for the AT Internet (XiTi) analytics library: builds page and click hits and hands
// them to the static state left by ATTag.init, which records them (nothing is sent anywhere).
package com.at;

public class ATParams {

	public enum clicType {
		action, navigation, exitPage
	}

	private String page;

	public ATParams() {
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void xt_sendTag() {
		ATTag.send("page name=" + page);
	}

	public void xt_click(String level2, String name, clicType type) {
		ATTag.send("click level2=" + level2 + " name=" + name + " type=" + type);
	}
}
