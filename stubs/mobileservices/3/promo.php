{
	"status": "OK",
	"basepath": "http://127.0.0.1:8080/images/",
	"image": "promo_portrait.png",
	"image-landscape": "promo_landscape.png",
	"pic_time": 1
}
