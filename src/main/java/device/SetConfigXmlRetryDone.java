/*
 * Passes the state and result of a config XML retry straight to the caller's callback when one is
 * given, keeping its creator in outer.
 */
package device;

class SetConfigXmlRetryDone implements JcmdCB
{
   final SetConfigXmlRetry outer;
   private final JcmdCB cb;
   
   SetConfigXmlRetryDone(SetConfigXmlRetry o, final JcmdCB cb)
   {
      this.outer = o;
      this.cb = cb;
   }
   
   @Override
   public void cb(int state, Object obj) {
      if (this.cb != null) {
         this.cb.cb(state, obj);
      }
   }
}
