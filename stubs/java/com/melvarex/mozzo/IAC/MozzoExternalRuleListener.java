// Stand-in for the Mozzo page-reader library: the listener the reader would hand the "rules" of
// interactive page content to. The image-only .mz container of this stand-in carries no rules, so
// the reader never calls it; the app only implements it and passes it in.
package com.melvarex.mozzo.IAC;

public interface MozzoExternalRuleListener {
	void evaluateRule(String rule);
}
