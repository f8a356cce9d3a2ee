/*
 * Header subclass initialized with fixed arguments and header type 3.
 */
package ZalriVia;

class Header extends HeaderBase {

    public Header() {
        initialize(9, 6, false);
        this.headerType = 3;
    }
}
