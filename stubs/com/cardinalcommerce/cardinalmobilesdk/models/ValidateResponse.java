// Stand-in for the 3-D Secure device SDK that the card library's three-d-secure module loads at run
// time (no registry here serves it): only the members that module calls.
package com.cardinalcommerce.cardinalmobilesdk.models;

import java.io.Serializable;

/** The outcome of a setup or a challenge, handed back with the server's JWT. */
public class ValidateResponse implements Serializable {
    private final CardinalActionCode actionCode;
    private final String errorDescription;

    public ValidateResponse(CardinalActionCode actionCode, String errorDescription) {
        this.actionCode = actionCode;
        this.errorDescription = errorDescription;
    }

    public CardinalActionCode getActionCode() { return actionCode; }
    public String getErrorDescription() { return errorDescription; }
}
