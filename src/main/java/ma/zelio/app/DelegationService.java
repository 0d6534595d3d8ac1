/*
 * Service whose onCreate runs the base setup first, then passes a new b_2 to the inherited k.
 */
package ma.zelio.app;

import i0.b_2;

import j0.e_2;

/**
 * Delegation service that registers an extra command handler on creation.
 */
public class DelegationService extends e_2 {
    @Override public void onCreate() { super.onCreate(); k(new b_2()); }
}
