{
	"status": "OK",
	"basepath": "VAR_SERVER/images/",
	"image": "promo_portrait.png",
	"image-landscape": "promo_landscape.png",
	"pic_time": 1
}
