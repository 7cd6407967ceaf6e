/*
 * Reply to VipList: data is a list of groups, and each group holds VIP types with a type number, a
 * name and a current price.
 */
package com.elnorex.phonelocation.net;

import java.util.List;

public class VipListResponseBean extends ResponseBaseBean<List<VipListResponseBean.VipListBean>> {
    public static class VipListBean {
        private List<VipTypListBean> vipTypList;

        public List<VipTypListBean> getVipTypList() {
            return vipTypList;
        }

        public static class VipTypListBean {
            private String viptypeno;
            private String viptypename;
            private float viptypecurrentprice;

            public String getViptypeno() {
                return viptypeno;
            }

            public String getViptypename() {
                return viptypename;
            }

            public float getViptypecurrentprice() {
                return viptypecurrentprice;
            }

            /**
             * The price is the one field here with a setter, so it can be changed after Gson has
             * filled it.
             */
            public void setViptypecurrentprice(float viptypecurrentprice) {
                this.viptypecurrentprice = viptypecurrentprice;
            }
        }
    }
}
