-- The calls that the game's Lua makes, one a line: an EDHelper method and its arguments.
-- A mistake first: initSdk without app_secret gets failure.
initSdk {"app_key":"demo-key"} 1
initSdk {"app_key":"demo-key","app_secret":"demo-secret"} 1
login 2 3
initProducts "gem_60,gem_330" 4
updateShopData 5
trackEvent register {"id":"r1001","name":"Hero","server_name":"S1"}
trackEvent login {"id":"r1001","user_level":"12","vip_level":"3","server_name":"S1"}
submitePlayerData {"_id":"levelUp","user_level":"13"}
trackEvent finishTutorial {"id":"r1001"}
purchase {"user_id":"r1001","server_id":"1","recharge_id":"gem_60","product_desc":"60 gems","order_id":"o-1","price":1} 6
trackEvent purchase {"id":"r1001","level":"13","vip":"3","server_name":"S1","order_id":"o-1","currency":"USD","price":"0.99","source":"google","recharge_type":"diamond","diamond":"60","total_diamond":"160"}
reLogin
logout
showUserCenter
