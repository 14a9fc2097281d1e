// Stand-in for the 3-D Secure device SDK that the card library's three-d-secure module loads at run
// time (no registry here serves it): only the members that module calls.
package com.cardinalcommerce.cardinalmobilesdk.models;

/** How a challenge ended. */
public enum CardinalActionCode { SUCCESS, NOACTION, FAILURE, ERROR, CANCEL, TIMEOUT }
