/*
 * Fetches the banner data list on a background thread: it builds a GameRequest from a request
 * header, the user info for the context and the XXDT_Banner type, posts its bytes through
 * HttpClient2, and parses the reply as a GameListResponse. Before the callback hears of success,
 * the parsed entries are copied into the static BannerStore fields (count, list and one icon URL
 * per position). Readers of BannerStore therefore see the newest reply by the time onSuccess
 * fires. A null reply ends in onCancel, and a reply that cannot be parsed ends in onFailure(0,
 * null).
 */
package com.alnoVo.download;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.ForumProto;
import com.proto.model.GameProto;
import com.alnoVo.Utils.RequestHeaders;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.Widget.banner.BannerStore;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;
import com.alnoVo.download.http.ResultCallback;

import java.util.List;

public class DataListLoader {

    public static void loadDataList(final Context context, final ResultCallback callback){



        // The request is built inside a new thread, so loadDataList returns before any network
        // work starts, and the caller learns the outcome only through the callback.
        new Thread(){
            @Override
            public void run() {
                ForumProto.RequestHeader requestHeader = RequestHeaders.create("REQUEST_XXDATA_LIST");
                ForumProto.UserInfo userInfo = UserInfoBuilder.getUserInfo(context);
                GameProto.GameRequest request = GameProto.GameRequest.newBuilder().setHeader(requestHeader).setUserInfo(userInfo).setBannerType(GameProto.BannerType.XXDT_Banner).build();
                String url = "http://api.appcenter.example/xxdatalist.php";

                HttpClient2.post(url, request.toByteArray(), new RequestCallback() {
                    @Override
                    public void onResponse(byte[] result) {
                        try{
                            if(result == null){
                                callback.onCancel();
                            }else{
                                GameProto.GameListResponse response = GameProto.GameListResponse.parseFrom(result);
                                List<GameProto.SoftData> dataList = response.getDataList();

                                // The count is set and the list is cleared before the loop, so the
                                // list is rebuilt from scratch on each reply. iconUrls is indexed
                                // by the same position i, so it must have at least dataList.size()
                                // slots.
                                BannerStore.bannerCount = dataList.size();
                                BannerStore.bannerList.clear();
                                for (int i=0;i<dataList.size();i++){
                                    GameProto.SoftData data = dataList.get(i);
                                    BannerStore.bannerList.add(data);

                                    //某个卡片的图标
                                    List<ForumProto.AvatarPayload> resource = data.getPrimaryInfo().getIconList();
                                    // Icon choice per entry is the first primary icon, else the
                                    // first secondary icon, else null. For example, an entry with
                                    // no primary icons and two secondary icons stores the URL of
                                    // the first secondary icon.
                                    if(resource.size() != 0){
                                        BannerStore.iconUrls[i] = resource.get(0).getUrl();
                                    }else{
                                        List<ForumProto.AvatarPayload> iconBitmap = data.getSecondaryInfo().getIconList();
                                        if(iconBitmap.size() != 0){
                                            BannerStore.iconUrls[i] = iconBitmap.get(0).getUrl();
                                        }else{
                                            BannerStore.iconUrls[i] = null;
                                        }
                                    }
                                }

                                // The list handed over is the shared BannerStore.bannerList
                                // itself, with status 0.
                                callback.onSuccess(0,BannerStore.bannerList);
                            }

                        }
                        catch (InvalidProtocolBufferException e){
                            e.printStackTrace();
                            // parseFrom throws before any BannerStore field is touched, so on a
                            // parse error the store keeps its previous contents and the caller
                            // gets code 0 with no data.
                            callback.onFailure(0,null);

                        }

                    }
                });

            }
        }.start();
    }
}
