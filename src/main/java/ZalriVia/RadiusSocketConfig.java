/*
 * Socket configuration that sets option 19 to 4 when constructed.
 */
package ZalriVia;

class RadiusSocketConfig extends SocketConfigBase {
   public RadiusSocketConfig() {
      this.setOption(19, 4);
   }
}
