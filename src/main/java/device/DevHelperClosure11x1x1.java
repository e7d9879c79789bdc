package device;

class DevHelperClosure11x1x1 implements JcmdCB
{
   final SetConfigXmlStep outer;
   private final JcmdCB cb;
   
   DevHelperClosure11x1x1(SetConfigXmlStep o, final JcmdCB cb)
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
