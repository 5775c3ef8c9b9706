/*
 * Callback that reports the start and end dates of the period during which an ad delivers content.
 */
package com.melvarex.fcad;

import java.util.Date;

/**
 * Told by FCAdFragment when the displayed ad delivers content for a period.
 */
public interface FCDeliverContentListener {

    void onFCADisDeliveringContentOnPeriod(Date startDate, Date endDate);
}
