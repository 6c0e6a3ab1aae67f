// 各页面共用：通过 bst（WebActivity）读写数据、跳转页面，向后台 BaseUrl 请求数据
function $(id) { return document.getElementById(id); }
function esc(s) { return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/"/g, "&quot;"); }
function sd(key) { return bst.getsharedata(key, ""); }
function go(page, id) { bst.page_go(page, id || ""); }
// POST /data/<name>.php（密码等不进URL），带上用户的 id 和 token；失败时显示 data_msg，登录失效时强制退出
function get(name, params, done) {
	var x = new XMLHttpRequest();
	x.open("POST", sd("baseurl") + "/data/" + name + ".php");
	x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	x.onload = function () {
		var r = JSON.parse(x.responseText);
		if (r.data_code == "-1") bst.logout_do("force");
		else if (r.data_code != "1") bst.outmessage(r.data_msg);
		else done(r);
	};
	x.onerror = function () { bst.outmessage("网络连接失败，请检查网络设置。"); };
	x.send(params + "&id=" + sd("user_id") + "&token=" + encodeURIComponent(sd("user_token")));
}
function fields(ids) {
	return ids.map(function (id) { return id + "=" + encodeURIComponent($(id).value); }).join("&");
}
// 车辆列表，点击打开 page，其 id 为 prefix 加车辆 id
function cars(r, page, prefix) {
	$("list").innerHTML = r.list.length ? r.list.map(function (c) {
		return "<p onclick=\"go('" + page + "','" + (prefix || "") + c.id + "')\">" + esc(c.name) + "<br>当前价 " + c.price + " 元</p>";
	}).join("") : "<p>暂无车辆</p>";
}
function search() {
	return "&brand=" + sd("search_brand_id") + "&loss=" + sd("search_loss_id") + "&area=" + sd("search_area_id");
}
function auctions() {
	get("auction", "", function (r) {
		$("list").innerHTML = r.list.map(function (a, i) {
			return "<p onclick=\"pmhcar(" + i + ")\">" + esc(a.name) + "<br>" + a.time + (a.state == "open" ? " 拍卖中" : " 已结束") + "</p>";
		}).join("");
		window.pmhcar = function (i) {
			bst.setsharedata("pmh_timeshow", r.list[i].name + " " + r.list[i].time);
			go("pmhcar", r.list[i].id);
		};
	});
}
function userinfo() {
	get("userinfo", "type=detail", function (r) {
		$("info").innerHTML = "<p>手机号：" + esc(r.mobile) + "</p><p>姓名：" + esc(r.name) + "</p><p>身份证号：" + esc(r.idcard) + "</p><p>积分：" + r.points + "</p>";
	});
}
