// Stand-in for the 3-D Secure device SDK that the card library's three-d-secure module loads at run
// time (no registry here serves it): only the members that module calls.
package com.cardinalcommerce.cardinalmobilesdk.models;

import androidx.fragment.app.FragmentActivity;

import com.cardinalcommerce.cardinalmobilesdk.services.CardinalValidateReceiver;

/** The screen a challenge is shown on and who hears its outcome. */
public class CardinalChallengeObserver {
    final FragmentActivity activity;
    final CardinalValidateReceiver receiver;

    public CardinalChallengeObserver(FragmentActivity activity, CardinalValidateReceiver receiver) {
        this.activity = activity;
        this.receiver = receiver;
    }

    public FragmentActivity getActivity() { return activity; }
    public CardinalValidateReceiver getReceiver() { return receiver; }
}
